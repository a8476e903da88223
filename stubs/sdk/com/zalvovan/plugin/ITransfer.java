/*
 * Working replacement for the publisher SDK's interface of a kit that takes Transfer messages.
 */
package com.zalvovan.plugin;

public interface ITransfer {
    String getKitName();
    void onReceived(Transfer.TransferMessage message);
}
