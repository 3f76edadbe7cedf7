/*
 * Form values for the pending transfer, held in a MoneyTransferActivity static. clear() sets every
 * field to null, not to empty strings.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class TransferDetails {
    String serviceId;
    String accountType;
    String transactionType;
    String amount;
    String accountNumber;
    String notificationNumber;

    final void clear() {
        this.serviceId = null;
        this.accountType = null;
        this.transactionType = null;
        this.amount = null;
        this.accountNumber = null;
        this.notificationNumber = null;
    }
}
