/*
 * Sign-up reply with a required message and optional error entries; the root is strict, so unknown
 * elements fail parsing.
 */
package com.calvetra.api;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(name = "registerUserForm")
public class RegisterForm {
    @Element
    private String message;

    @ElementArray(entry = "error", required = false)
    private String[] errors;
}
