/*
 * Subclass of FileProvider that adds no behavior of its own.
 */
package com.ellefen.www.ui

import androidx.core.content.FileProvider

class MyProvider : FileProvider() {
}
