/*
 * Declares a FileProvider subclass with an empty body, so it inherits all FileProvider behavior
 * unchanged.
 */
package com.zaldelix.valuelogger;

import androidx.core.content.FileProvider;

public class ValueLoggerFileProvider extends FileProvider {
}
