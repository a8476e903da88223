/*
 * Working replacement for the publisher SDK's message transfer between kits. No other kit is part
 * of this program, so send logs the message and answers 1 (receiver not found).
 */
package com.zalvovan.plugin;

import android.os.Bundle;
import android.util.Log;

public class Transfer {
    public static class TransferMessage {
        public String sender;
        public String receiver;
        public String action;
        public int requestCode;
        public int resultCode;
        public Bundle resultData;
        public Bundle requestParams;

        @Override
        public String toString() {
            return "TransferMessage{sender=" + sender + ", receiver=" + receiver + ", action=" + action
                    + ", requestCode=" + requestCode + ", resultCode=" + resultCode + "}";
        }
    }

    public static int send(TransferMessage message) {
        Log.i("Transfer", "send " + message + ": receiver not found");
        return 1;
    }
}
