/*
 * Registers FileProvider under this class name, adding no behaviour.
 */
package com.veltaza.passbook;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
