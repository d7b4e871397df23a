/*
 * Declares an empty final class with no fields or methods.
 */
package com.android.crop;

public final class CropMarker
{
}
