// Stand-in for the Facebook SDK's DialogError: a dialog that failed to show.
package com.facebook.android;

public class DialogError extends Throwable {
}
