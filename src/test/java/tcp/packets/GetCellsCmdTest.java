/*
 * Checks the bytes GetCellsCmd serializes: the count as a big-endian short, so -1 becomes 0xFF
 * 0xFF, followed by one byte for the direction.
 */
package tcp.packets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class GetCellsCmdTest
{
    @Test
    void countAndDirectionFollowTheTypeCode()
    {
        assertArrayEquals(new byte[] {0, 0x0A, 0, 3, 1},
                new GetCellsCmd((short) 3, GetCellsCmd.SingleCellDirectionQuery.C).serialize());
        assertArrayEquals(new byte[] {0, 0x0A, (byte) 0xFF, (byte) 0xFF, 2},
                new GetCellsCmd((short) -1, GetCellsCmd.SingleCellDirectionQuery.BOTH).serialize());
    }
}
