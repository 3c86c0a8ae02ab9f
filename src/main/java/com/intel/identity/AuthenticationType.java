/*
 * Two token kinds whose toString gives the constant name; Auth stores and compares these strings.
 */
package com.intel.identity;

/**
 * enumerator for the Authentication Type.
 */
public enum AuthenticationType {
    TWO_LEGGED {
        public String toString() {
            return "TWO_LEGGED";
        }
       },
    THREE_LEGGED {
        public String toString() {
            return "THREE_LEGGED";
        }
    }
       }
