/*
 * Checks an email server environment entry and records each problem in the given result: name,
 * host and folder must be set, and both ports must be positive unless the fetch protocol contains
 * "EWS". A POP3 entry whose folder is anything other than INBOX adds a warning rather than an
 * error.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.validation.EnvironmentEntryValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.adapter.email.EmailServer;
import emds.epi.impl.validation.ValidationHelper;

/**
 * Validation of generic parts of Email Server Entry.
 *
 */
public class EmailServerValidator implements EnvironmentEntryValidator {
    @Override
    public void validateEnvironmentEntry(EnvironmentEntry entry, ValidationResult result) {
        EmailServer serverEntry = (EmailServer) entry;
        ValidationHelper.checkNullString(serverEntry, serverEntry.getName(), "Name attribute not set", result);
        ValidationHelper.checkNullString(serverEntry, serverEntry.getHost(), "Host attribute not set", result);
        // Upper-casing makes the protocol tests case-insensitive, so "pop3s" becomes "POP3S",
        // passes the POP3 prefix test, and also fails the EWS test, so its ports are checked.
        String fetchProtocol = serverEntry.getFetchProtocol().toUpperCase();
        if (!fetchProtocol.contains("EWS")) {
            ValidationHelper.checkBooleanVal(serverEntry, serverEntry.getFetchPort() > 0, "Fetch port not properly set", result);
            ValidationHelper.checkBooleanVal(serverEntry, serverEntry.getSendPort() > 0, "Send port not properly set", result);
        }
        String folderName = serverEntry.getFolder();
        ValidationHelper.checkNullString(serverEntry, folderName, "Missing folder", result);
        // The null test keeps equalsIgnoreCase off a missing folder name, which the check above
        // has already handled.
        if (fetchProtocol.startsWith("POP3") && folderName != null && !folderName.equalsIgnoreCase("INBOX")) {
            result.addResult(ValidationType.WARNING, serverEntry.getReference(), null, serverEntry.getName(), "in POP3 only INBOX is allowed as folder name");
        }
    }
}
