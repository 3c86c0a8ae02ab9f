/*
 * Declares an empty public class in the profile package, with no members.
 */
package com.intel.profile;

public class ApplicationSpecificProfileService
{
}
