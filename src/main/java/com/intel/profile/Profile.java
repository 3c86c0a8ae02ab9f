/*
 * Declares an empty final class that cannot be subclassed.
 */
package com.intel.profile;

public final class Profile
{
}
