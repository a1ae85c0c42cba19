/*
 * Shows the three ways to use the messaging helpers against one broker. Two objects go onto a
 * queue through MQUtils and come back as one list, then a Consumer listens on a topic while a
 * Publisher publishes to it, and last a job goes onto a queue and is taken by a transacted receive
 * with a callback.
 */
import java.io.Serializable;
import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;

import com.lorvetro.backend.mq.utils.Consumer;
import com.lorvetro.backend.mq.utils.DefaultCallback;
import com.lorvetro.backend.mq.utils.MQUtils;
import com.lorvetro.backend.mq.utils.Publisher;

public class Example {

    public static void main(String[] args) throws Exception {
        // a queue: send two objects, then take them all back
        MQUtils.sendMessage("example.queue", "hello");
        // The int is autoboxed to an Integer, which is Serializable, so a queue can carry mixed
        // object types.
        MQUtils.sendMessage("example.queue", 42);
        List<Serializable> messages = MQUtils.receiveAllMessage(false, false, null, "example.queue", null);
        System.out.println("queue gave: " + messages);

        // a topic: a Consumer listens while a Publisher publishes
        Consumer consumer = new Consumer();
        MessageConsumer messageConsumer = consumer.createConsumer(consumer.createTopic("example.topic"));
        consumer.setMessageListener(messageConsumer, message -> {
            try {
                // The cast assumes the Publisher sends object messages; any other message type
                // lands in the catch and is printed.
                System.out.println("topic gave: " + ((ObjectMessage) message).getObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        Publisher publisher = new Publisher();
        publisher.sendMessage(publisher.createTopic("example.topic"), "news");
        // The listener runs on another thread, so this pause gives it time to print before both
        // connections are closed.
        Thread.sleep(1000);
        publisher.close();
        consumer.close();

        // a transacted receive: DefaultCallback prints the message, then the session commits
        MQUtils.sendMessage("example.jobs", "a job");
        MQUtils.receiveMessage("example-client", "example.jobs", new DefaultCallback());
    }

}
