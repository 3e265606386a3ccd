/*
 * Masks password text as asterisks. The transformation wraps the source in a sequence of the same
 * length in which every character reads '*'.
 */
package com.ixdera.application;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * 密码的每个字符显示为*
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		return new AsteriskCharSequence(source);
	}

	private static class AsteriskCharSequence implements CharSequence {
		private CharSequence source;

		public AsteriskCharSequence(CharSequence source) {
			this.source = source;
		}

		@Override
		public char charAt(int index) {
			return '*';
		}

		@Override
		public int length() {
			// The length is read from the source on every call, so typed characters appear as
			// asterisks at once.
			return source.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return new AsteriskCharSequence(source.subSequence(start, end));
		}

		@Override
		public String toString() {
			// A char array of this length starts as all '\0', and replacing each '\0' gives the
			// same number of '*'.
			return new String(new char[length()]).replace('\0', '*');
		}
	}
}
