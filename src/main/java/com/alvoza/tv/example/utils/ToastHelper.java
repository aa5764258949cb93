/*
 * Shows a short toast through the application context, either from a string or from a string
 * resource id that is resolved to text first.
 */
package com.alvoza.tv.example.utils;

import android.widget.Toast;

import com.alvoza.tv.example.AppApplication;

public class ToastHelper {

    public static void showToast(String msg) {
        Toast.makeText(AppApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        showToast(AppApplication.getContext().getString(resId));
    }
}
