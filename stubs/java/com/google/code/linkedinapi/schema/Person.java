/*
 * Stand-in for com.google.code.linkedinapi.schema.Person from linkedin-j: a member's profile.
 */
package com.google.code.linkedinapi.schema;

/**
 * Holds first and last name, set once.
 */
public class Person {
    private final String firstName;
    private final String lastName;

    public Person(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
