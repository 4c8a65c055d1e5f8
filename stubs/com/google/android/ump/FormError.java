// Stand-in for Google User Messaging Platform (consent): talks to no Google service.
package com.google.android.ump;

public class FormError {
}
