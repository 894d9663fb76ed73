/*
 * The order must match DialogInfo's type names, because it maps a name to its position in this
 * list.
 */
package com.admixer.core;

enum DialogType {
	Notice, WebLanding, Update, Download, Review
}
