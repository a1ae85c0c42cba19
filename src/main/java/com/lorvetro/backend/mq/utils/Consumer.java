/*
 * Holds one started broker connection and one non-transacted, auto-acknowledging session, built
 * from the broker URL and credentials that MQPropertiesUtils supplies. Callers make a topic or
 * queue through this session, create a consumer on it and attach an asynchronous listener. close()
 * then shuts the connection, which in JMS also closes the session and its consumers.
 */
package com.lorvetro.backend.mq.utils;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Consumer {

    private ConnectionFactory connectionFactory = null;
    private Connection connection = null;
    private Session session = null;
    
    public Consumer() throws JMSException {
        String user = MQPropertiesUtils.instance().getUser();
        String password = MQPropertiesUtils.instance().getPassword();
        String url = MQPropertiesUtils.instance().getBrokerUrl();
        this.connectionFactory = new ActiveMQConnectionFactory(user, password, url);
        this.connection = this.connectionFactory.createConnection();
        // If starting the connection or creating the session fails, the connection is closed
        // before the exception is rethrown, so a failed constructor leaves no open connection
        // behind.
        try {
            this.connection.start();
            this.session = this.connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            this.connection.close();
            throw e;
        }
    }
    
    public Destination createTopic(String topicName) throws JMSException {
        return this.session.createTopic(topicName);
    }
    
    public Destination createQueue(String queueName) throws JMSException {
        return this.session.createQueue(queueName);
    }
    
    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return this.session.createConsumer(destination);
    }
    
    public void setMessageListener(MessageConsumer consumer, MessageListener listener) throws JMSException {
        consumer.setMessageListener(listener);
    }

    /**
     * Close errors are printed, not thrown, so callers can use this in cleanup code without a try
     * block.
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
