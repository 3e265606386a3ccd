/*
 * Stand-in for the QQ login SDK (a sign-in service, not rebuilt): called members only.
 */
package com.tencent.tauth;

public class UiError {
}
