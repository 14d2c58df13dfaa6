/*
 * Inherits all content-provider behavior from FileProvider and overrides nothing.
 */
package com.telbenor.lomag.lomagweb.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
