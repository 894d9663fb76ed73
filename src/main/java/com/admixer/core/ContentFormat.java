/*
 * DialogInfo picks Html only for content_format "html"; anything else is Text.
 */
package com.admixer.core;

enum ContentFormat {
	Text, Html
}
