package com.telbenor.lomag.lomagweb;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;

/** The aapt step and the build meet: a layout the login screen uses inflates with its views. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void loginLayoutInflates() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_login, null);
        assertNotNull(root.findViewById(R.id.editTextLogin));
    }
}
