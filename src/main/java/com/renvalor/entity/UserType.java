package com.renvalor.entity;

/**
 * A user's plan for one product (stored by name): BASIC is free, PREMIUM is PRO, PREMIUM_PP is PRO++.
 */
public enum UserType {
	BASIC,
	PREMIUM,
	PREMIUM_PP
}
