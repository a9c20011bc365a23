/*
 * Saves a User through LoginManager and checks that it can be read back, first from the prefs
 * entry "user_info" and then, once that entry is removed, through a new UserStore. Both reads
 * compare the same five fields.
 */
package com.sj4399.pay.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elravik.framework.TestHost;
import com.sj4399.pay.internal.PrefsStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

    @Test
    public void savedUserComesBackFromPrefsAndFromTheCacheFileWithoutThem() {
        Activity game = TestHost.start();
        User user = new User();
        user.setUid("10001");
        user.setUserName("player");
        user.setNickName("玩家");
        // Expiry is in seconds, one hour after now.
        user.setExpiredAt(System.currentTimeMillis() / 1000 + 3600);
        user.setAccessToken("token1");
        LoginManager.getInstance().init(game);
        LoginManager.getInstance().setCurrentUser(user);

        // What a later start reads first, then the cache file when the prefs entry is gone
        assertSameUser(user, (User) PrefsStore.getObject(game, "user_info"));
        assertTrue(new UserStore(game).isLoggedIn());
        // With the prefs entry gone, the next UserStore must find the user in its other store.
        PrefsStore.remove(game, "user_info");
        assertSameUser(user, new UserStore(game).getCurrentUser());
    }

    private static void assertSameUser(User expected, User actual) {
        // Comparing the fields as two lists shows all five values of both users in one failure
        // message.
        assertEquals(Arrays.asList(expected.getUid(), expected.getUserName(), expected.getNickName(),
                expected.getExpiredAt(), expected.getAccessToken()),
                Arrays.asList(actual.getUid(), actual.getUserName(), actual.getNickName(),
                        actual.getExpiredAt(), actual.getAccessToken()));
    }
}
