/*
 * Form-login filter that expects the password Base64-encoded and decodes it before authentication;
 * a missing password passes through as null.
 */
package com.torrotro.xltest.authentication;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.crypto.codec.Base64;

public class UsernamePasswordAuthenticationFilter extends org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter {

    @Override
    protected String obtainPassword(HttpServletRequest request) {
        String requestPassword = super.obtainPassword(request);
        if (requestPassword != null) {
            // Both the byte conversion and the decoded string use the platform default charset.
            return new String(Base64.decode(requestPassword.getBytes()));
        }
        return requestPassword;
    }
}
