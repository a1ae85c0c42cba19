/*
 * Hook that handles one received message payload; a thrown exception signals failure.
 */
package com.lorvetro.backend.mq.utils;

import java.io.Serializable;

public interface Callback {

    void execute(Serializable message) throws Exception;

}
