/*
 * Each helper looks a view up by id on the given activity, and dialogs() collects the matching
 * AlertDialogs shown so far.
 */
package com.welvetix

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// What a user reads, types and taps on the app's screen.
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * Every shown dialog is cast to AlertDialog, so any other kind of shown dialog makes the cast
 * fail.
 */
fun dialogs(title: String) = ShadowDialog.getShownDialogs().map { it as AlertDialog }.filter { shadowOf(it).title == title }
