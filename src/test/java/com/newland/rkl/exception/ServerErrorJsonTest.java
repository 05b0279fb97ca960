/*
 * Checks that ServerErrorJson.toJson turns an error code and a message into a JSON object, with
 * the code first and then the message.
 */
package com.newland.rkl.exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerErrorJsonTest {
    @Test
    public void toJsonGivesCodeAndMessage() {
        assertEquals("{\"code\":102,\"message\":\"Failed to read config file.\"}",
                ServerErrorJson.toJson(102, "Failed to read config file."));
    }
}
