/*
 * Starts an embedded ActiveMQ broker with password authentication once for all tests, and the
 * helpers connect to it using settings from the test properties file. The first test checks that
 * those settings match this broker. The tests then cover publish and subscribe, queue order,
 * durable subscriptions, the transacted callback receive, draining a queue and the low-level
 * building blocks. All tests share one broker, so each uses its own destination names to keep
 * messages from leaking between tests.
 */
package com.lorvetro.backend.mq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQUtilsTest {

    private static BrokerService broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        // Messages are kept in memory only, so each run starts with empty queues.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // only the user and password of the test's lorvetro_mq.properties may connect
        SimpleAuthenticationPlugin authentication = new SimpleAuthenticationPlugin();
        authentication.setUserPasswords(Collections.singletonMap("test-user", "test-secret"));
        authentication.setUserGroups(Collections.singletonMap("test-user", Collections.<Principal>emptySet()));
        // Only authentication is installed, with no authorization plugin, so the one user can use
        // every destination.
        broker.setPlugins(new BrokerPlugin[] { authentication });
        broker.addConnector("tcp://localhost:61699");
        broker.start();
        // Blocks until the connector listens, so the first test cannot connect too early.
        broker.waitUntilStarted();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    @Test
    public void settingsComeFromThePropertiesFile() {
        // Ties the properties file to the connector and user configured in startBroker.
        assertEquals("tcp://localhost:61699", MQPropertiesUtils.instance().getBrokerUrl());
        assertEquals("test-user", MQPropertiesUtils.instance().getUser());
    }

    @Test
    public void publisherSendsToTopicAndQueueThatConsumersReceive() throws Exception {
        Publisher publisher = new Publisher();
        Consumer consumer = new Consumer();
        try {
            // Capacity two, one slot per expected message; add throws if a third arrives.
            BlockingQueue<Serializable> received = new ArrayBlockingQueue<Serializable>(2);
            MessageConsumer topicConsumer = consumer.createConsumer(consumer.createTopic("test.publisher.topic"));
            consumer.setMessageListener(topicConsumer, m -> received.add(object(m)));
            MessageConsumer queueConsumer = consumer.createConsumer(consumer.createQueue("test.publisher.queue"));
            consumer.setMessageListener(queueConsumer, m -> received.add(object(m)));

            // Sent only after the listener exists, since a non-durable topic subscriber gets only
            // messages published while it is subscribed.
            publisher.sendMessage(publisher.createTopic("test.publisher.topic"), "to topic");
            // poll returns null after five seconds, so a lost message fails the assertion instead
            // of hanging.
            assertEquals("to topic", received.poll(5, TimeUnit.SECONDS));
            publisher.sendMessage(publisher.createQueue("test.publisher.queue"), "to queue");
            assertEquals("to queue", received.poll(5, TimeUnit.SECONDS));
        } finally {
            publisher.close();
            consumer.close();
        }
    }

    @Test
    public void queueMessagesAreReceivedInOrderThenNull() throws Exception {
        assertTrue(MQUtils.sendMessage("test.queue", "first"));
        assertTrue(MQUtils.sendMessage("test.queue", "second"));
        // each send closes its connection
        for (int i = 0; i < 50 && !broker.getTransportConnectors().get(0).getConnections().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(broker.getTransportConnectors().get(0).getConnections().isEmpty());
        assertEquals("first", MQUtils.receiveMessage(false, false, null, "test.queue", null));
        assertEquals("second", MQUtils.receiveMessage(false, false, null, "test.queue", null));
        assertNull(MQUtils.receiveMessage(false, false, null, "test.queue", null));
    }

    @Test
    public void durableSubscriberGetsWhatWasSentWhileAway() {
        // The first receive registers the durable subscription, so the message sent next is kept
        // for it; nothing is waiting yet, hence null.
        assertNull(MQUtils.receiveMessage(true, true, "test-client", "test.durable", "test-sub"));
        assertTrue(MQUtils.sendMessage("test.durable", true, "while away"));
        assertEquals("while away", MQUtils.receiveMessage(true, true, "test-client", "test.durable", "test-sub"));
        Connection inUse = MQUtils.createConnection(true, "test-client", null);
        try {
            // The broker rejects a second connection with a client id already in use, and the
            // helper answers null.
            assertNull(MQUtils.createConnection(true, "test-client", null));
        } finally {
            MQUtils.close(inUse);
        }
    }

    @Test
    public void failedCallbackLeavesTheMessageThenCommitConsumesIt() {
        assertTrue(MQUtils.sendMessage("test.callback", "job"));
        // The callback throws, yet the call still reports true, and the next receive gets the same
        // message again.
        assertTrue(MQUtils.receiveMessage("test-callback", "test.callback", message -> {
            throw new IllegalStateException("fails on " + message);
        }));
        List<Serializable> handled = new ArrayList<Serializable>();
        assertTrue(MQUtils.receiveMessage("test-callback", "test.callback", handled::add));
        assertEquals(Arrays.asList("job"), handled);
        // Null here shows the successful callback's commit removed the job.
        assertNull(MQUtils.receiveMessage(false, false, null, "test.callback", null));
    }

    @Test
    public void receiveAllMessageDrainsTheQueue() {
        MQUtils.sendMessage("test.all", "a");
        MQUtils.sendMessage("test.all", "b");
        MQUtils.sendMessage("test.all", "c");
        // The list keeps the order in which the messages were sent.
        assertEquals(Arrays.asList("a", "b", "c"), MQUtils.receiveAllMessage(false, false, null, "test.all", null));
    }

    @Test
    public void buildingBlocksCarryATextMessage() {
        Connection connection = MQUtils.createConnection(null);
        try {
            Session session = MQUtils.createSession(connection);
            Destination destination = MQUtils.createDestination(session, "test.text", false);
            MessageProducer producer = MQUtils.createProducer(session, destination, false, 0);
            MessageConsumer consumer = MQUtils.createConsumer(session, destination, false, false, null);
            assertTrue(MQUtils.sendTextMessage(session, producer, "hello"));
            assertEquals("hello", MQUtils.receiveTextMessage(session, consumer));
            // With nothing left, this helper gives an empty string rather than null.
            assertEquals("", MQUtils.receiveTextMessage(session, consumer));
        } finally {
            // Closing the connection also closes the session, producer and consumer made from it.
            MQUtils.close(connection);
        }
    }

    /**
     * Wraps the checked JMSException in an unchecked one, since the listener lambdas cannot throw
     * checked exceptions.
     */
    private static Serializable object(javax.jms.Message message) {
        try {
            return ((ObjectMessage) message).getObject();
        } catch (javax.jms.JMSException e) {
            throw new IllegalStateException(e);
        }
    }
}
