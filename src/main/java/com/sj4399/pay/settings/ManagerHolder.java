/*
 * Holds the single FloatWindowManager, created when getInstance first reads this class.
 */
package com.sj4399.pay.settings;

class ManagerHolder {static FloatWindowManager instance = new FloatWindowManager();}
