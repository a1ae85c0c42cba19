/*
 * Callback that prints each received payload to standard output, null included.
 */
package com.lorvetro.backend.mq.utils;

import java.io.Serializable;

public class DefaultCallback implements Callback {

    @Override
    public void execute(Serializable message) throws Exception {
        System.out.println(message);
    }
    
}
