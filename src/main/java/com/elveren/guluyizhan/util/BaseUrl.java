/*
 * Declares an empty class with no fields or methods.
 */
package com.elveren.guluyizhan.util;

public class BaseUrl {
}
