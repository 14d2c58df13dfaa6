/*
 * Turns the barcode types enabled in settings into one comma-separated string of format names. The
 * types are checked in a fixed order from QR code to Code 93, and the output keeps that order.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.content.Context;

import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;

import java.util.LinkedList;

public class CodeFormatsGenerator {

  public static String generateScanFormats(Context activity) {

    LinkedList<String> barcodeTypes = new LinkedList<>();

    if (SettingsFragment.isQrCode(activity)) {
      barcodeTypes.add("QR_CODE");
    }

    if (SettingsFragment.isDatamatrix(activity)) {
      barcodeTypes.add("DATA_MATRIX");
    }

    if (SettingsFragment.isUPCE(activity)) {
      barcodeTypes.add("UPC_E");
    }

    if (SettingsFragment.isUPCA(activity)) {
      barcodeTypes.add("UPC_A");
    }

    if (SettingsFragment.isEan8(activity)) {
      barcodeTypes.add("EAN_8");
    }

    if (SettingsFragment.isEan13(activity)) {
      barcodeTypes.add("EAN_13");
    }

    if (SettingsFragment.isCode128(activity)) {
      barcodeTypes.add("CODE_128");
    }

    if (SettingsFragment.isCode39(activity)) {
      barcodeTypes.add("CODE_39");
    }

    if (SettingsFragment.isItf(activity)) {
      barcodeTypes.add("ITF");
    }

    if (SettingsFragment.isPdf417(activity)) {
      barcodeTypes.add("PDF_417");
    }

    if (SettingsFragment.isCode93(activity)) {
      barcodeTypes.add("CODE_93");
    }

    // With no type enabled the result is null, not an empty string.
    if (barcodeTypes.isEmpty()) {
      return null;
    }
    StringBuilder barcodeFormats = new StringBuilder();
    int i = 0;
    int length = barcodeTypes.size();
    for (String barcodeType : barcodeTypes) {
      barcodeFormats.append(barcodeType);
      // Adds a comma after every name but the last, so with QR and EAN-13 enabled the result is
      // QR_CODE,EAN_13.
      if (i < length - 1) {
        barcodeFormats.append(",");
      }
      i++;
    }
    return barcodeFormats.toString();
  }
}
