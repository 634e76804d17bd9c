/*
 * The start: the host's part and no more. Starts the app under Robolectric as Android does (HorqueApplication from
 * the manifest, then HorqueActivity created, started and resumed), reads native messages from standard input, one a
 * line ("WHAT arg0 arg1 ..."; a whole number is an Integer, one with a point a Float, true/false a Boolean, anything
 * else a String), sends each through HorqueActivity.sendMessage, lets the main looper and background work finish,
 * and prints each call that reached the engine and each activity the app asked Android to start.
 * Settings (system properties): horque.billing=sku=price,... registers the billing stand-in with those products;
 * horque.consumable=sku,...; horque.devServer=true; horque.account=NAME adds a Google account to the device.
 */
package com.privera.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.privera.android.horque.HorqueActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Host {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static Object parse(String token) {
        if (token.matches("-?\\d+")) {
            return Integer.valueOf(token);
        } else if (token.matches("-?\\d*\\.\\d+|-?\\d+\\.\\d*")) {
            return Float.valueOf(token);
        } else if (token.equals("true") || token.equals("false")) {
            return Boolean.valueOf(token);
        }
        return token;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private int printed = 0;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Engine.reset();
            Engine.devServer = Boolean.getBoolean("horque.devServer");
            Engine.consumableSkus.addAll(Arrays.asList(System.getProperty("horque.consumable", "").split(",")));
            String billing = System.getProperty("horque.billing");
            if (billing != null) {
                Map<String, String> products = new LinkedHashMap<>();
                for (String product : billing.split(",")) {
                    String[] skuPrice = product.split("=", 2);
                    products.put(skuPrice[0], skuPrice.length > 1 ? skuPrice[1] : "");
                }
                Billing.install(products);
            }
            String account = System.getProperty("horque.account");
            if (account != null) {
                shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
            }

            HorqueActivity activity = Robolectric.buildActivity(HorqueActivity.class).setup().get();
            finish(activity);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] tokens = line.trim().split("\\s+");
                if (tokens[0].isEmpty()) {
                    continue;
                }
                Object[] messageArgs = new Object[tokens.length - 1];
                for (int i = 1; i < tokens.length; i++) {
                    messageArgs[i - 1] = parse(tokens[i]);
                }
                HorqueActivity.sendMessage(tokens[0], messageArgs);
                finish(activity);
            }
        }

        /** Lets the work finish, then prints what reached the engine and the activities started since last time. */
        private void finish(HorqueActivity activity) {
            for (int round = 0; round < 3; round++) {
                Engine.settle();
                shadowMainLooper().runToEndOfTasks();
                Billing.answerPurchase(activity);
            }
            Engine.settle();
            List<String> calls = Engine.calls();
            for (; printed < calls.size(); printed++) {
                System.out.println(calls.get(printed));
            }
            Application app = RuntimeEnvironment.getApplication();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("StartActivity " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            }
            System.out.flush();
        }
    }
}
