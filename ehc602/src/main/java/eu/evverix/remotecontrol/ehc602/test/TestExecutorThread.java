package eu.evverix.remotecontrol.ehc602.test;

import eu.evverix.remotecontrol.ehc602.base.Connection;
import eu.evverix.remotecontrol.ehc602.comm.LedsManagerThread;
import eu.evverix.remotecontrol.ehc602.comm.serial.SerialRawProtocol;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;

import java.io.IOException;

/**
 * The actual executor of test. The user should power on the controller
 * and within a predefined amount of time, it should send the start of test command.
 * This thread in this case goes in test mode, allowing the test commands execution.
 * If it doesn't receive that command, after a timeout, it will go in normal mode.
 */
public class TestExecutorThread extends Thread
{
    /**
     * The thread starts in waiting mode and moves to test mode only on a testmode init command.
     */
    private final static int OPMODE_WAITING = 0; //< Waiting operational mode
    private final static int OPMODE_TEST = 1; //< Test operational mode

    private int m_checkTime_s = 0; //< Time to check, in seconds, for init command
    private boolean m_running = true;
    private Connection m_connection;
    private SerialRawProtocol m_protocol;
    private long m_startTime; //< time when begin to wait for enabling test mode
    private int m_opMode = OPMODE_WAITING; //< operational mode

    /**
     * Construct test executor
     * @param connection the connection object to communicate with test serial/stdio
     * @param checkTime_s the time, in seconds, to wait for init command from test suite
     */
    public TestExecutorThread(Connection connection, int checkTime_s)
    {
        m_connection = connection;
        m_checkTime_s = checkTime_s;
    }

    /**
     * Run thread method
     */
    @Override
    public void run()
    {
        // The waiting timeout counts from when the thread starts running, not from construction.
        m_startTime = SysTime.now();

        m_protocol = new SerialRawProtocol(m_connection, 50);
        while (m_running)
        {
            manageCommands();
        }
    }


    /**
     * manage commands available on serial
     */
    private void manageCommands()
    {
        TestCommand command = null;
        String answerString = null;

        // Waits up to 1000 ms, so the loop wakes at least once a second to check the timeout even
        // when nothing arrives.
        byte [] recv = m_protocol.recv(1000);
        if (recv != null)
        {
            // @DEBUG
            Logger.log( "Received command: " + new String(recv) + " bytes: ");
            for (int i=0; i<recv.length; i++)
                Logger.log(i + " = " + recv[i]);
            // [END OF @DEBUG]

            // receive commands from serial port
            command = TestCommandParser.parse(recv);
            if (command != null)
            {
                // Some commands answer before they execute; that answer goes out first and the
                // mode handler may then send a second one.
                answerString = command.getAnswer(); // if command is available, check if it has an answer to send
                if (answerString != null)
                    sendAnswer(answerString);
            }
        }

        // Runs on every loop pass, even when nothing came in, so the waiting timeout is checked
        // with a null command.
        if (m_opMode == OPMODE_WAITING)
        {
            answerString = opModeWaiting(command);
        } else if (m_opMode == OPMODE_TEST)
        {
            answerString = opModeTest(command);
        } else
        {
            answerString = null;
        }

        if (answerString != null)
        {
            sendAnswer(answerString);
        }
    }

    /**
     * send received answer
     * @param message the message to send
     */
    private void sendAnswer(String message)
    {
        // send message + command end
        m_protocol.send(message.getBytes());
        // Each answer ends with a carriage return, the same terminator the parser expects on
        // incoming commands.
        byte [] cmdend = new byte[1];
        cmdend[0] = 13;
        m_protocol.send(cmdend);

        Logger.log("Response sent: " + message);
    }

    /**
     * waiting for initial command, to declare test mode
     * @param command the command received from the test serial
     */
    private String opModeWaiting(TestCommand command)
    {
        String answer = null;
        long currentTime = SysTime.now();
        long timeElapsed_s = ((currentTime - m_startTime)/1000); //< time elapsed, in seconds
        // Once the time runs out the loop stops after this pass, but an init command arriving in
        // the same pass is still run.
        if (timeElapsed_s > m_checkTime_s)
        {
            Logger.log("Init command not received from test suite, go in normal mode");
            m_running = false;
        }

        // check if it is init command (action 1 = init)
        if ( (command != null) && (command.getCode() == TestInterface.CMD_ID_INIT) && (command.getAction() == 1) )
        {
            answer = command.execute(); // execute init command

            Logger.log("Init command received!");

            try
            {
                LedsManagerThread.switchOffAll();
            } catch (IOException e)
            {
                Logger.logException(e);
            }

            try
            {
                // reload ip address by networkd, in case it is set as static and address is changed
                String cmd = "sudo systemctl restart systemd-networkd";
                Logger.log("Execute command: " + cmd);
                // exec does not wait for the restart to finish, and a failure is only logged; the
                // switch to test mode still happens.
                Runtime.getRuntime().exec(cmd);
            } catch (IOException e)
            {
                Logger.logException(e);
            }

            m_opMode = OPMODE_TEST;
        }

        return answer;
    }

    /**
     * test mode
     * @param command the command received from the test serial
     */
    private String opModeTest(TestCommand command)
    {
        String answer = null;

        if (command != null)
        {
            answer = command.execute();

            // check if it is a close command (action 2 = close)
            if ( (command.getCode() == TestInterface.CMD_ID_INIT) && (command.getAction() == 2) )
            {
                Logger.log("Exit from test mode");
                m_running = false; // exit from thread
            }
        }

        return answer;
    }
}
