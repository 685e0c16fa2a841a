package com.meldebex.mobile.gps.pipenetwork;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

public class EditTextFilter {

	private String blockCharacterSet = ";#&!@_{}[]\n"; // define the characters not allowed
	private String blockCharacterSetEmail = ";#&!{}[]\n"; // define the characters not allowed

	public void setBlockedCharacters(String except) {
		this.blockCharacterSet = except;
	}
	
	// filter out only certain characters
	public InputFilter[] getFilter() {
		
		return new InputFilter[] { new InputFilter() {

        @Override
       
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Log.d("Filter","source = " + source);
        if (source != null) {
       
                        for (int i = 0; i < blockCharacterSet.length(); i++) {
                             
                                String c = String.valueOf(blockCharacterSet.charAt(i));
                                if (source.toString().contains(c)) {
                                        return "";
                                }
                        }
        }
        return null;
}

} };

}

	// filter out only certain characters
	public InputFilter[] getFilterEmail() {
		
		return new InputFilter[] { new InputFilter() {

		@Override
       
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (source != null) {
			for (int i = start; i < end; i++) {
				if (!isCharAllowedEmail(source.charAt(i))) {
					return "";
				}
			}
			}
        		return null;
		}

		} };

	}
	
	// filter out only certain characters
	public InputFilter[] setCharFilter(int maxlen) {

		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				StringBuilder builder = new StringBuilder(end - start);

				boolean setFilter = true;
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);

					if (isCharAllowed(c))
						builder.append(c);
					else
						setFilter = false;
				}

				// If all characters are valid, return null, otherwise copy the
				// valid characters
				if (setFilter)
					return null;

				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(builder);
					TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
					return sp;
				} else {
					return builder;
				}
			}

		};

		return new InputFilter[] { filter, new InputFilter.LengthFilter(maxlen) };

	}

	// filter out only certain characters
	public InputFilter[] setCharFilterEmail(int maxlen) {

		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				StringBuilder builder = new StringBuilder(end - start);

				boolean setFilter = true;
				for (int i = start; i < end; i++) {
					char c = source.charAt(i);

					if (isCharAllowedEmail(c))
					builder.append(c);
					else
					setFilter = false;
				}

				// If all characters are valid, return null, otherwise copy the
				// valid characters
				if (setFilter)
					return null;

				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(builder);
					TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, sp, 0);
					return sp;
				} else {
					return builder;
				}
			}

		};

		return new InputFilter[] { filter, new InputFilter.LengthFilter(maxlen) };

}

// true if the char is not in the blocked set
private boolean isCharAllowed(char c) {
	return !blockCharacterSet.contains(String.valueOf(c));
}
	
	
	
	// true if the char is not in the blocked e-mail set
private boolean isCharAllowedEmail(char c) {
		return !blockCharacterSetEmail.contains(String.valueOf(c));
}
}
