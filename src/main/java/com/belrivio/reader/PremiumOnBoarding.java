/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.belrivio.reader;

public class PremiumOnBoarding {
}
