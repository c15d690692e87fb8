/*
 * Stand-in for the support library's activity base, which MainActivity names by its shrunk name
 * android.support.v7.a.d. No registry serves that name, so it is a plain android.app.Activity.
 */
package android.support.v7.a;

public class d extends android.app.Activity {}
