package com.google.android.pano.form;

/**
 * A page of a form, handed with its result to a {@link FormPageResultListener}.
 */
public class FormPage {
}
