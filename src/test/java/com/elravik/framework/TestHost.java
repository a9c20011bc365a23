package com.elravik.framework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.HttpUtil;
import cn.m4399.recharge.support.ResourceHelper;
import cn.m4399.recharge.widgets.MyProgressDialog;

import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.internal.ResourceUtil;
import com.sj4399.pay.model.LoginManager;
import com.sj4399.pay.settings.FloatWindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import example.ExampleHost;

import standin.StandInServer;

/**
 * Plays the elravik framework host for the tests: a fresh start of the plug-ins' shared static
 * state (a game starts them once per process, the tests once per test), the developer info, the
 * result listeners and the stand-in server; the game, its phone and the sign-in page are the
 * example host's.
 */
public final class TestHost {
    /**
     * Goes into developer info as oauthLoginServer.
     */
    public static final String LOGIN_SERVER = "http://game.elravik.example/login";

    /** Every action result as "code:msg", in order. */
    public static final List<String> actions = new ArrayList<String>();
    /** Every pay result as "code:msg", in order. */
    public static final List<String> payResults = new ArrayList<String>();

    /**
     * Every class whose non-final static fields start() resets to defaults. A class holding
     * plug-in state must be listed here, or the state leaks between tests.
     */
    private static final Class<?>[] STATEFUL = {Yj4399Wrapper.class, YjPaymentApi.class,
            LoginManager.class, RechargeManager.class, MyProgressDialog.class, HttpUtil.class,
            ResourceHelper.class, ResourceUtil.class, FloatWindowManager.class};

    private TestHost() {
    }

    /** Resets the static state, starts the stand-in and gives the framework complete developer info. */
    public static Activity start() {
        // The timer is cancelled before its field is nulled below. Otherwise the previous test's
        // timer keeps running with no reference left to stop it.
        Object floatTimer = ReflectionHelpers.getStaticField(FloatWindowManager.class, "checkTimer");
        if (floatTimer != null) {
            ((java.util.Timer) floatTimer).cancel();
        }
        for (Class<?> type : STATEFUL) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    try {
                        field.setAccessible(true);
                        Class<?> kind = field.getType();
                        // Primitives get their zero value because Field.set rejects null for them.
                        // Only these four primitive types are covered; all other fields get null.
                        field.set(null, kind == boolean.class ? (Object) false
                                : kind == int.class ? (Object) 0
                                : kind == long.class ? (Object) 0L
                                : kind == double.class ? (Object) 0.0 : null);
                    } catch (IllegalAccessException e) {
                        // Cannot happen after setAccessible(true), so it is raised as a test
                        // failure.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // Start comes before reset, so a server already running from an earlier test is cleared
        // too.
        StandInServer.start();
        StandInServer.reset();
        actions.clear();
        payResults.clear();
        // Listeners and developer info are set before the game starts, so nothing the plug-ins
        // report at startup is lost.
        Wrapper.setDeveloperInfo(developerInfo(true));
        UserWrapper.setActionListener((plugin, code, msg) -> actions.add(code + ":" + msg));
        IAPWrapper.setPayResultListener((plugin, code, msg) -> payResults.add(code + ":" + msg));
        return ExampleHost.startGame();
    }

    /** The developer info a game gives the framework; without the secret when complete is false. */
    public static Hashtable<String, String> developerInfo(boolean complete) {
        // uApiKey and oauthLoginServer are always present; only uApiSecret depends on complete.
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("uApiKey", StandInServer.APP_KEY);
        if (complete) {
            info.put("uApiSecret", StandInServer.APP_SECRET);
        }
        info.put("oauthLoginServer", LOGIN_SERVER);
        return info;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        ExampleHost.waitFor(condition);
    }

    /** Signs in on the stand-in sign-in page and returns the callback url it redirects to. */
    public static String signIn(String userName) {
        return ExampleHost.signIn(userName);
    }

    /** The product info a game hands the pay plug-in. */
    public static Hashtable<String, String> product(String price, String count) {
        return ExampleHost.product(price, count);
    }

    /** Signs in on the login dialog, once it shows. */
    public static void signInOnLoginDialog(String userName) {
        ExampleHost.signInOnLoginDialog(userName);
    }

    /** Builds the screen the given one starts, once it has started it. */
    public static Activity next(Activity from) {
        // peek leaves the intent queued; the get below consumes it, so each started screen is
        // built once.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // setup() runs the whole create, start and resume sequence before the screen is
            // returned.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of that type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, in child order, checking the view itself before its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
