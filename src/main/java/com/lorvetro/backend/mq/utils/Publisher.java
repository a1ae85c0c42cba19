/*
 * Keeps one started connection, one non-transacted session and one unbound producer open for
 * repeated sends of serializable objects. Settings come from MQPropertiesUtils. Callers make a
 * topic or queue with createTopic or createQueue, pass it to sendMessage as often as needed, and
 * call close() when done.
 */
package com.lorvetro.backend.mq.utils;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Publisher {

    private ConnectionFactory connectionFactory = null;
    private Connection connection = null;
    private Session session = null;
    private MessageProducer producer = null;

    public Publisher() throws JMSException {
        String user = MQPropertiesUtils.instance().getUser();
        String password = MQPropertiesUtils.instance().getPassword();
        String url = MQPropertiesUtils.instance().getBrokerUrl();
        this.connectionFactory = new ActiveMQConnectionFactory(user, password, url);
        this.connection = this.connectionFactory.createConnection();

        // A failure after the connection exists closes it before the exception is rethrown, so no
        // open connection escapes a failed constructor.
        try {
            this.connection.start();

            // non-transacted session with automatic acknowledgement
            this.session = this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // the producer is not bound to a destination; each send names
            // the topic or queue to use
            this.producer = this.session.createProducer(null);
        } catch (JMSException e) {
            this.connection.close();
            throw e;
        }
    }

    public Destination createTopic(String topicName) throws JMSException {
        // create the topic object
        return this.session.createTopic(topicName);
    }

    public Destination createQueue(String queueName) throws JMSException {
        // create the queue object
        return this.session.createQueue(queueName);
    }
    
    /**
     * Wraps the object in an ObjectMessage on this session and sends it to the given destination.
     * The producer's defaults apply, which in JMS are persistent delivery and no expiry.
     */
    public void sendMessage(Destination destination, Serializable messageObj) throws JMSException {
        ObjectMessage message = this.session.createObjectMessage(messageObj);
        this.producer.send(destination, message);
    }

    /**
     * Closing the connection also ends the session and producer; errors are printed only.
     */
    public void close() {
        try {
            if (null != this.connection) {
                this.connection.close();
            }

        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

}
