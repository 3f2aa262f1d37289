/*
 * Stand-in for the FeliCa device library's service (com.felicanetworks.mfc, not served). It binds
 * like the chip's service; the chip's radio is replaced by one in-memory card (an appliance's RF
 * tag, see Card) that a test puts in the field with setCard.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Felica extends Service {

    /** The card's answer to a block it cannot serve is reported with this ID and its status flags. */
    static final int ID_STATUS_ERROR = 5;

    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private volatile Card card;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Brings a card into the field (null takes it away). */
    public void setCard(Card card) {
        this.card = card;
    }

    /** True when a card with this system code is in the field. */
    public boolean polling(int systemCode) {
        Card c = card;
        return c != null && c.systemCode == systemCode;
    }

    public byte[] read(BlockList blockList) throws FelicaException {
        int[] numbers = new int[blockList.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = blockList.get(i).getBlockNo();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        check(field().read(numbers, out));
        return out.toByteArray();
    }

    public void write(BlockDataList blockDataList) throws FelicaException {
        int[] numbers = new int[blockDataList.size()];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = blockDataList.get(i).getBlock().getBlockNo();
            data.write(blockDataList.get(i).getData().getBytes(), 0, 16);
        }
        check(field().write(numbers, data.toByteArray()));
    }

    private Card field() throws FelicaException {
        Card c = card;
        if (c == null) {
            // no card answers: a read/write timeout
            throw new FelicaException(3, 0, 0);
        }
        return c;
    }

    private static void check(int status) throws FelicaException {
        if (status != 0) {
            throw new FelicaException(ID_STATUS_ERROR, status >> 8, status);
        }
    }

    /**
     * An appliance's RF tag: 16-byte blocks by block number (address / 16), unset blocks read as
     * zeros. Besides plain storage it answers the user-id check at 0x4010 (a write of another id
     * than the registered one gets status FF51) and the unread acknowledge at 0x4030 (clears the
     * unread count of the kind chosen at 0x4020 in the table at 0x4060).
     */
    public static class Card {
        public int systemCode = 0x12fc;
        private final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
        private final Map<Integer, Integer> errors = new HashMap<Integer, Integer>();

        /** Fills memory from address (a multiple of 16) on. */
        public synchronized void put(int address, byte[] data) {
            for (int i = 0; i < data.length; i += 16) {
                blocks.put(address / 16 + i / 16, Arrays.copyOf(Arrays.copyOfRange(data, i, Math.min(i + 16, data.length)), 16));
            }
        }

        public synchronized byte[] get(int address, int size) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < size; i += 16) {
                out.write(block(address / 16 + i / 16), 0, 16);
            }
            return Arrays.copyOf(out.toByteArray(), size);
        }

        /** Every access to the block at address answers these status flags (e.g. 0xff60). */
        public synchronized void failAt(int address, int status) {
            errors.put(address / 16, status);
        }

        /** Appends 16 bytes per block to out; returns the status flags (0 = success). */
        public synchronized int read(int[] numbers, ByteArrayOutputStream out) {
            for (int n : numbers) {
                if (errors.containsKey(n)) {
                    return errors.get(n);
                }
            }
            for (int n : numbers) {
                out.write(block(n), 0, 16);
            }
            return 0;
        }

        public synchronized int write(int[] numbers, byte[] data) {
            for (int i = 0; i < numbers.length; i++) {
                int n = numbers[i];
                byte[] b = Arrays.copyOfRange(data, i * 16, i * 16 + 16);
                if (errors.containsKey(n)) {
                    return errors.get(n);
                }
                if (n == 0x401 && !Arrays.equals(b, block(n))) {
                    return 0xff51;
                }
                if (n == 0x403) {
                    byte[] table = get(0x4060, 32);
                    byte kind = block(0x402)[0];
                    for (int e = 0; e < 30 && table[e] != 0; e += 3) {
                        if (table[e] == kind) {
                            table[e + 1] = 0;
                        }
                    }
                    put(0x4060, table);
                }
                blocks.put(n, b);
            }
            return 0;
        }

        private byte[] block(int n) {
            byte[] b = blocks.get(n);
            return b != null ? b.clone() : new byte[16];
        }
    }
}
