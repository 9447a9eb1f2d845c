/*
 * Empty AppCompatActivity subclass that the splash opens and the lifecycle test drives.
 */
package com.quarerio.tv.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
