/*
 * Stand-in for com.hbb20:ccp's CountryCodePicker, with only the members the app calls. The served
 * ccp (2.5.1 and later) is built on AndroidX, whose Fragment would sit beside the support library's
 * on the class path the synthetic-views compiler plugin reads, and whose resources collide with the
 * support library's in the one aapt run. This view shows the selected country's calling code (the
 * device's region first; a tap lists the others) and validates the linked number with the served
 * libphonenumber.
 */
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows a region code with its calling code, starting at the device locale's region or US, and
 * lists every libphonenumber region, sorted, when tapped. It tells the listener whether the linked
 * EditText holds a valid number after each edit, on a region change and when registered. Unlike
 * the library, it reads no layout attributes, and its picker is a plain dialog of region codes
 * with no names, flags or search.
 */
public class CountryCodePicker extends TextView {

    public interface PhoneNumberValidityChangeListener {
        void onValidityChanged(boolean isValidNumber);
    }

    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private String region;
    private boolean autoFormatting;
    private EditText carrierNumberEditText;
    private PhoneNumberValidityChangeListener validityChangeListener;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        String country = Locale.getDefault().getCountry();
        setRegion(util.getSupportedRegions().contains(country) ? country : "US");
        setOnClickListener(v -> {
            final List<String> regions = new ArrayList<>(util.getSupportedRegions());
            Collections.sort(regions);
            String[] items = new String[regions.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = regions.get(i) + " +" + util.getCountryCodeForRegion(regions.get(i));
            }
            new AlertDialog.Builder(getContext())
                    .setItems(items, (dialog, which) -> setRegion(regions.get(which)))
                    .show();
        });
    }

    private void setRegion(String region) {
        this.region = region;
        setText(region + " +" + util.getCountryCodeForRegion(region));
        notifyValidity();
    }

    public void setNumberAutoFormattingEnabled(boolean autoFormatting) {
        this.autoFormatting = autoFormatting;
    }

    public void registerCarrierNumberEditText(EditText editText) {
        carrierNumberEditText = editText;
        if (autoFormatting) {
            editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyValidity();
            }
        });
        notifyValidity();
    }

    public void setPhoneNumberValidityChangeListener(PhoneNumberValidityChangeListener listener) {
        validityChangeListener = listener;
        notifyValidity();
    }

    private void notifyValidity() {
        if (validityChangeListener != null) {
            Phonenumber.PhoneNumber number = parse();
            validityChangeListener.onValidityChanged(number != null && util.isValidNumber(number));
        }
    }

    private Phonenumber.PhoneNumber parse() {
        if (carrierNumberEditText == null) {
            return null;
        }
        try {
            return util.parse(carrierNumberEditText.getText().toString(), region);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public String getFullNumberWithPlus() {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? "+" + util.getCountryCodeForRegion(region)
                : util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public String getFormattedFullNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number == null ? getFullNumberWithPlus()
                : util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }
}
