/*
 * Checks FirmwareDataQuerier by decoding hand-built N1 status frames instead of network answers.
 * answerLater starts a thread that waits before each frame, counts it in delivered and runs
 * N1ReceiveStatsCmd on it against the same querier the test thread is calling. Each test then
 * asserts what the querier returned or threw, or how many frames had to arrive before it returned.
 */
package tcp;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import model.N1CurrentPosition;

import org.junit.jupiter.api.Test;

import tcp.packets.SendN1Command.N1Servo;

/**
 * The client is not connected, so requests go nowhere: answers are fed to the decoder by hand.
 */
class FirmwareDataQuerierTest
{
    /**
     * JUnit makes a new test instance per test method, so querier and delivered start fresh in
     * each test, and frames sent by one test reach only that test's querier.
     */
    private final FirmwareDataQuerier querier = new FirmwareDataQuerier(TCPClient.getInstance());
    private final AtomicInteger delivered = new AtomicInteger();

    private static byte[] n1Status(boolean ready, int x, int y, int z)
    {
        // The frame is 17 bytes: five header bytes, the fifth being 1 for ready and 0 otherwise,
        // then x, y and z as big-endian ints; for example, x = 1500 fills bytes 5 to 8.
        return ByteBuffer.allocate(17).put(new byte[] {0, 8, 0, 0, (byte) (ready ? 1 : 0)})
                .putInt(x).putInt(y).putInt(z).array();
    }

    private void answerLater(long delayMs, byte[]... frames)
    {
        new Thread(() -> {
            for (byte[] frame : frames) {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
                delivered.incrementAndGet();
                new N1ReceiveStatsCmd(frame, querier).run();
            }
        }).start();
    }

    @Test
    void anN1StatusFrameIsThePositionTheQuerierReports()
    {
        answerLater(200, n1Status(true, 1500, -20, 300));

        N1CurrentPosition position = querier.getN1CurrentPosition();

        assertAll(() -> assertEquals(1500, position.getXSteps()), () -> assertEquals(-20, position.getYSteps()),
                () -> assertEquals(300, position.getZSteps()), () -> assertTrue(position.isReady()),
                () -> assertFalse(position.isPacketTimeout()));
    }

    @Test
    void aMoveEndsOnlyAfterTwoReadyAnswersAtTheTarget() throws Exception
    {
        // Frames arrive at about 300, 600 and 900 ms. The first is not ready and short of the
        // target 100, so only the second and third are successive ready answers at the target.
        answerLater(300, n1Status(false, 50, 0, 0), n1Status(true, 100, 0, 0), n1Status(true, 100, 0, 0));

        querier.blockTill2SuccessiveMoveCommands(N1Servo.X, 3000, Optional.of(100));

        // Three deliveries show the call returned only after the third frame, not on the first
        // ready one.
        assertEquals(3, delivered.get());
    }

    @Test
    void noAnswerFailsTheMoveAndTheReadinessCheck()
    {
        // No frame is ever fed here, so the call with a limit of 300 must end in
        // N1ConnectionFailure.
        assertThrows(N1ConnectionFailure.class,
                () -> querier.blockTill2SuccessiveMoveCommands(N1Servo.X, 300, Optional.of(100)));
        assertTrue(querier.getN1CurrentPosition().isPacketTimeout());
    }
}
