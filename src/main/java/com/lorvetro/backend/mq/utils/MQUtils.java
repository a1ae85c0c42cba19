/*
 * Static helpers that build ActiveMQ connections, sessions, destinations, producers and consumers,
 * plus one-shot send and receive operations composed from them. All connections come from one
 * lazily built factory that uses the MQPropertiesUtils settings. Each builder catches its own
 * exception, logs it and returns null, so the one-shot operations chain builders and stop at the
 * first null. Each one-shot operation opens a fresh connection and closes it in a finally block,
 * which in JMS also closes its session, producer and consumers. Receives wait at most 3000 ms per
 * message.
 */
package com.lorvetro.backend.mq.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQUtils {

    private static final Logger logger = LoggerFactory.getLogger(MQUtils.class);
    
    /**
     * Volatile so that the double-checked lock in connectionFactory() hands other threads a fully
     * built factory.
     */
    private static volatile ConnectionFactory connectionFactory = null;
    private static final Object lockObj = new Object();

    /**
     * 连接工厂，单例模式
     * @return 链接工厂
     */
    private static ConnectionFactory connectionFactory() {
        // The first check skips the lock once the factory exists. The second check, inside the
        // lock, stops two racing threads from each building one.
        if (null == connectionFactory) {
            synchronized (lockObj) {
                if (null == connectionFactory) {
                    String user = MQPropertiesUtils.instance().getUser();
                    String password = MQPropertiesUtils.instance().getPassword();
                    String url = MQPropertiesUtils.instance().getBrokerUrl();
                    connectionFactory = new ActiveMQConnectionFactory(user, password, url);
                }
            }
        }
        return connectionFactory;
    }

    /**
     * 创建Connection
     * @param listener : 异常监听器
     */
    public static Connection createConnection(ExceptionListener listener) {
        // Each call returns a new connection from the shared factory, and the caller owns it and
        // must close it.
        ConnectionFactory connectionFactory = connectionFactory();
        Connection connection = null;
        try {
            // On failure the partly set-up connection is closed and null is returned, so callers
            // test for null rather than catching exceptions.
            connection = connectionFactory.createConnection();
            if (null != listener) {
                connection.setExceptionListener(listener);
            }
            connection.start();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("createConnection异常！", e);
            close(connection);
            connection = null;
        }
        return connection;
    }

    /**
     * 创建Connection
     * @param durable : 是否创建持久化
     * @param clientId : 连接的客户端ID
     * @param listener : 异常监听器
     */
    public static Connection createConnection(boolean durable, String clientId, ExceptionListener listener) {
        ConnectionFactory connectionFactory = connectionFactory();
        Connection connection = null;
        try {
            connection = connectionFactory.createConnection();
            // A client ID is set only for durable use and a real value: null, empty and the
            // literal text "null" are all skipped. It is set right after creation because JMS
            // rejects setClientID once the connection has been used, and a durable topic
            // subscription needs it.
            if (durable && null !=clientId && clientId.length()>0 && !"null".equals(clientId)) {
                connection.setClientID(clientId);
            }
            if (null != listener) {
                connection.setExceptionListener(listener);
            }
            connection.start();

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("createConnection异常！", e);
            close(connection);
            connection = null;
        }
        return connection;
    }

    /**
     * 创建Session
     * @param connection : 连接会话
     * @param transacted : 是否开启事务
     * @param acknowledge : acknowledge模式
     */
    public static Session createSession(Connection connection, boolean transacted, int acknowledge) {
        Session session = null;
        try {
            // Returns null on failure. When transacted is true, JMS ignores the acknowledge mode,
            // and commit or rollback decides delivery.
            session = connection.createSession(transacted, acknowledge);
            
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("createSession异常！", e);
        }
        return session;
    }

    /**
     * 创建Session
     * @param connection : 连接会话
     */
    public static Session createSession(Connection connection) {
        return createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * 创建Destination
     * @param session : 连接会话
     * @param subject : 主题
     * @param topic : 是否topic队列
     */
    public static Destination createDestination(Session session, String subject, boolean topic) {
        Destination destination = null;
        try {
            // The same subject name yields a topic or a queue depending on the flag; the result is
            // null on failure.
            if (topic) {
                destination = session.createTopic(subject);
            } else {
                destination = session.createQueue(subject);
            }

        } catch (Exception e) {
            e.printStackTrace();
            String params = "subject:" + subject + " , topic: " + topic + "\n";
            logger.error("createDestination异常！请求参数-" + params, e);
        }
        return destination;
    }

    /**
     * 创建生产者
     * @param session : 连接会话
     * @param destination : Destination队列
     * @param persistent : 是否持久化
     * @param timeToLive : 失效时间
     */
    public static MessageProducer createProducer(Session session, Destination destination, boolean persistent,
            long timeToLive) {
        MessageProducer producer = null;
        try {
            producer = session.createProducer(destination);
            if (persistent) {
                producer.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
            } else {
                producer.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
            }
            // A timeToLive of 0 keeps the producer's default, which in JMS means the message never
            // expires. Any other value is in milliseconds.
            if (timeToLive != 0) {
                producer.setTimeToLive(timeToLive);
            }

        } catch (Exception e) {
            e.printStackTrace();
            String params = "persistent:" + persistent + " , timeToLive: " + timeToLive + "\n";
            logger.error("createProducer异常！请求参数-" + params, e);
        }
        return producer;
    }

    /**
     * 创建消费者
     * @param session : 连接会话
     * @param destination : Destination队列
     * @param durable : 是否为 durable subscription
     * @param topic : 是否topic队列
     * @param consumerName : consumer name
     */
    public static MessageConsumer createConsumer(Session session, Destination destination, boolean durable,
            boolean topic, String consumerName) {
        MessageConsumer messageConsumer = null;
        try {
            
        // Only a topic gets a durable subscriber, with consumerName as the subscription name; this
        // needs a client ID on the connection. For a queue, durable is ignored and a plain
        // consumer is made.
        if (durable && topic) {
            messageConsumer = session.createDurableSubscriber((Topic)destination, consumerName);
            
        } else {
            messageConsumer = session.createConsumer(destination);
        }

        } catch (Exception e) {
            e.printStackTrace();
            String params = "durable:" + durable + " , topic: " + topic + " , consumerName: " + consumerName + "\n";
            logger.error("createConsumer异常！请求参数-" + params, e);
        }
        return messageConsumer;
    }

    /**
     * 设置异步监听器
     * @param consumer : 消费者
     * @param listener : 监听对象
     * @throws JMSException : JMS 异常
     */
    public void setMessageListener(MessageConsumer consumer, MessageListener listener) throws JMSException {
        // Unlike the other helpers this is an instance method, so calling it needs an MQUtils
        // object.
        consumer.setMessageListener(listener);
    }


    /**
     * 发送TextMessage
     * @param session : 连接会话
     * @param producer : 生产者
     * @param textMessage : 待发送的 Text Message 消息
     */
    public static boolean sendTextMessage(Session session, MessageProducer producer, String textMessage) {
        try {
            // Failure gives false instead of an exception, so only the log shows whether creating
            // or sending the message failed.
            TextMessage message = session.createTextMessage(textMessage);
            producer.send(message);
            return true;

        } catch (JMSException e) {
            e.printStackTrace();
            String params = "textMessage:" + textMessage + "\n";
            logger.error("sendTextMessage异常！请求参数-" + params, e);
            return false;
        }
    }

    /**
     * 发送ObjectMessage
     * @param session : 连接会话
     * @param producer : 生产者
     * @param objectMessage : 待发送的 Object Message 消息，可包含对象或数组
     */
    public static boolean sendObjectMessage(Session session, MessageProducer producer, Serializable objectMessage) {
        try {
            ObjectMessage message = session.createObjectMessage(objectMessage);
            producer.send(message);
            return true;
            
        } catch (JMSException e) {
            e.printStackTrace();
            logger.error("sendObjectMessage异常！", e);
            return false;
        }
    }

    /**
     * 接收TextMessage
     * @param session : 连接会话
     * @param consumer : 消费者
     * @return String
     */
    public static String receiveTextMessage(Session session, MessageConsumer consumer) {
        try {
            // Waits up to 3000 ms. No message yields "", the same value that is returned on a JMS
            // error.
            Message message = consumer.receive(3000);
            if (null == message) {
                return "";
            } else {
                TextMessage textMessage = (TextMessage) message;
                return textMessage.getText();
            }

        } catch (JMSException e) {
            e.printStackTrace();
            logger.error("receiveTextMessage异常！", e);
            return "";
        }
    }

    /**
     * 接收ObjectMessage
     * @param session : 连接会话
     * @param consumer : 消费者
     * @return Serializable消息对象
     */
    public static Serializable receiveObjectMessage(Session session, MessageConsumer consumer) {
        try {
            // Null means either that nothing arrived within 3000 ms or that a JMS error occurred;
            // the result alone cannot tell these apart.
            Message message = consumer.receive(3000);
            if (null == message) {
                return null;
            } else {
                ObjectMessage objectMessage = (ObjectMessage) message;
                return objectMessage.getObject();
            }

        } catch (JMSException e) {
            e.printStackTrace();
            logger.error("receiveObjectMessage异常！", e);
            return null;
        }
    }


    /**
     * 发送消息（非持久化）
     * @param subject : 主题
     * @param topic : 是否topic队列
     * @param objectMessage : 消息对象
     */
    public static boolean sendMessage(String subject, boolean topic, Serializable objectMessage) {

        // No exception listener is set, so connection failures after start show up only through
        // the calls below.
        Connection connection = createConnection(null);
        if (null == connection) {
            return false;
        }
        try {
            Session session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
            if (null == session) {
                return false;
            }
            Destination destination = createDestination(session, subject, topic);
            if (null == destination) {
                return false;
            }
            // Non-persistent with timeToLive 0: the message has no expiry and may be lost if the
            // broker stops before delivery.
            boolean persistent = false;
            long timeToLive = 0;
            MessageProducer producer = createProducer(session, destination, persistent, timeToLive);
            if (null == producer) {
                return false;
            }
            return sendObjectMessage(session, producer, objectMessage);
        } finally {
            // Closing the connection also closes the session and producer made on it, so only the
            // connection is closed here.
            close(connection);
        }
    }

    /**
     * 发送消息 (非Topic队列)
     * @param subject : 主题
     * @param objectMessage : 消息对象
     */
    public static boolean sendMessage(String subject, Serializable objectMessage) {
        return sendMessage(subject, false, objectMessage);
    }

    /**
     * 消息接收程序
     * @param durable : 是否为 durable subscription
     * @param topic : 是否topic队列
     * @param clientId : 连接的客户端ID
     * @param subject : 主题
     * @param consumerName : consumer name
     * @return ObjectMessage消息对象
     */
    public static Serializable receiveMessage(boolean durable, boolean topic, String clientId, String subject,
            String consumerName) {

        Connection connection = null;
        Session session = null;
        try {
            // With durable true and a usable clientId, the connection gets that ID, which the
            // durable topic subscriber below needs.
            connection = createConnection(durable, clientId, null);
            if (null == connection) {
                return null;
            }
            session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
            if (null == session) {
                return null;
            }
            Destination destination = createDestination(session, subject, topic);
            if (null == destination) {
                return null;
            }
            MessageConsumer consumer = createConsumer(session, destination, durable, topic, consumerName);
            if (null == consumer) {
                return null;
            }
            // Takes at most one message, waiting up to 3000 ms. A null from any step or a timeout
            // gives null.
            return receiveObjectMessage(session, consumer);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(connection);
        }
    }

    /**
     * 在事务中接收一条消息并交给回调处理（只针对非Topic队列）
     * @param clientId : 连接的客户端ID
     * @param subject : 主题
     * @param callback : 获取消息后的回调函数
     * @return 是否成功建立连接、会话及消费者
     */
    public static boolean receiveMessage(String clientId, String subject, Callback callback) {

        Connection connection = null;
        Session session = null;
        try {
            // In a transacted session the message counts as consumed only at commit, after the
            // callback returns. Here durable only sets the client ID, because topic is false and
            // createConsumer therefore builds a plain queue consumer.
            boolean durable = true;
            boolean transacted = true;
            boolean topic = false;

            connection = createConnection(durable, clientId, null);
            if (null == connection) {
                return false;
            }
            session = createSession(connection, transacted, Session.AUTO_ACKNOWLEDGE);
            if (null == session) {
                return false;
            }
            Destination destination = createDestination(session, subject, topic);
            if (null == destination) {
                return false;
            }
            MessageConsumer consumer = createConsumer(session, destination, durable, topic, null);
            if (null == consumer) {
                return false;
            }
            // This is null if no message arrives within 3000 ms. The callback still runs, gets
            // null, and the commit follows with nothing to confirm.
            Serializable message = receiveObjectMessage(session, consumer);
            callback.execute(message);
            // The commit comes after the callback, so a message is acknowledged only once it has
            // been handled. Swapping the two would drop messages whose callback throws.
            session.commit();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            if (null != session) {
                try {
                    // Rollback returns the received message to the queue for redelivery.
                    session.rollback();
                } catch (JMSException e1) {
                    e1.printStackTrace();
                }
            }
            // The result is true here as well, so false comes only from a builder that returned
            // null.
            return true;
        } finally {
            // The session is closed before the connection it belongs to.
            close(session);
            close(connection);
        }
    }

    /**
     * 接收所有消息
     * @param durable : 是否为 durable subscription
     * @param topic : 是否topic队列
     * @param clientId : 连接的客户端ID
     * @param subject : 主题
     * @param consumerName : consumer name
     * @return ObjectMessage消息对象集合
     */
    public static List<Serializable> receiveAllMessage(boolean durable, boolean topic, String clientId, String subject,
            String consumerName) {
        
        Connection connection = null;
        // This is only the initial capacity; the list grows as messages arrive.
        List<Serializable> messages = new ArrayList<Serializable>(5);
        try {
            connection = createConnection(durable, clientId, null);
            if (null == connection) {
                // A setup failure returns null, while an exception during receiving returns the
                // messages collected so far.
                return null;
            }
            Session session = createSession(connection, false, Session.AUTO_ACKNOWLEDGE);
            if (null == session) {
                return null;
            }
            Destination destination = createDestination(session, subject, topic);
            if (null == destination) {
                return null;
            }
            MessageConsumer consumer = createConsumer(session, destination, durable, topic, consumerName);
            if (null == consumer) {
                return null;
            }
            boolean flag = true;
            // Drains until one receive waits 3000 ms with nothing, so each call lasts at least 3 s
            // beyond the last message. It keeps running while messages arrive faster than that.
            while (flag) {
                Serializable message = receiveObjectMessage(session, consumer);
                if (null == message) {
                    flag = false;
                    break;
                } else {
                    messages.add(message);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(connection);
        }
        return messages;
    }

    /**
     * Accepts null, and close errors are printed rather than thrown, so it can be called from
     * finally blocks.
     */
    public static void close(Connection connection) {
        try {
            if (null != connection) {
                connection.close();
            }

        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

    public static void close(Session session) {
        try {
            if (null != session) {
                session.close();
            }

        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

}
