/*
 * Holds a set of client-reported values as one serializable object: two sets, several info
 * objects, a client hash string, an error list, a new-user flag, a UI locale and two billing
 * strings. Values arrive only through the full constructor, or stay at their defaults with the
 * no-arg one, because the class has no setters. The twelve fields are all read back through
 * getters, and equals, hashCode and toString each cover all twelve, handling null for every object
 * field.
 */
package com.dormevo.messages.payload;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serializing an instance succeeds only if each non-null field value is itself serializable.
 */
public class BatchScraperPayload implements Serializable {

    /**
     * Set equality ignores element order, so two payloads with the same actions in any order
     * compare equal.
     */
    private Set<ApplicationAction> applicationActions;
    private Set<AppId> runningApplications;
    private DeviceInfo deviceInfo;
    private LocaleInfo localeInfo;
    private LocationInfo locationInfo;
    private IntegrationInfo integrationInfo;
    private String clientSha;
    /**
     * List equality depends on order, so the same errors in a different order make two payloads
     * unequal.
     */
    private List<String> scraperErrors;
    /**
     * A primitive field, so it is false rather than null after the no-arg constructor.
     */
    private boolean newUser;
    private Locale uiLocale;
    private String billingCountryPrice;
    private String billingCountryPriceMicros;

    /**
     * Leaves every object field null and newUser false.
     */
    public BatchScraperPayload() {
    }

    /**
     * Stores each argument reference as given, without copying, so later changes the caller makes
     * to the passed sets or list show through the getters and change equals and hashCode.
     */
    public BatchScraperPayload(Set<ApplicationAction> applicationActions, Set<AppId> runningApplications,
                               DeviceInfo deviceInfo, LocaleInfo localeInfo, LocationInfo locationInfo,
                               IntegrationInfo integrationInfo, String clientSha, List<String> scraperErrors,
                               boolean newUser, Locale uiLocale, String billingCountryPrice, String billingCountryPriceMicros) {
        this.applicationActions = applicationActions;
        this.runningApplications = runningApplications;
        this.deviceInfo = deviceInfo;
        this.localeInfo = localeInfo;
        this.locationInfo = locationInfo;
        this.integrationInfo = integrationInfo;
        this.clientSha = clientSha;
        this.scraperErrors = scraperErrors;
        this.newUser = newUser;
        this.uiLocale = uiLocale;
        this.billingCountryPrice = billingCountryPrice;
        this.billingCountryPriceMicros = billingCountryPriceMicros;
    }

    /**
     * Returns the stored set itself, so callers can mutate the payload's contents through it.
     */
    public Set<ApplicationAction> getApplicationActions() {
        return applicationActions;
    }

    public Set<AppId> getRunningApplications() {
        return runningApplications;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public LocaleInfo getLocaleInfo() {
        return localeInfo;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public IntegrationInfo getIntegrationInfo() {
        return integrationInfo;
    }

    public String getClientSha() {
        return clientSha;
    }

    public List<String> getScraperErrors() {
        return scraperErrors;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public Locale getUiLocale() {
        return uiLocale;
    }

    public String getBillingCountryPrice() {
        return billingCountryPrice;
    }

    public String getBillingCountryPriceMicros() {
        return billingCountryPriceMicros;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The comparison uses getClass rather than instanceof, so an instance of a subclass never
        // equals a BatchScraperPayload even when all fields match.
        if (o == null || getClass() != o.getClass()) return false;

        BatchScraperPayload payload = (BatchScraperPayload) o;

        // The primitive flag is checked first because it is the cheapest comparison.
        if (newUser != payload.newUser) return false;
        // Each field uses this null-safe pattern: two nulls count as equal, and null against
        // non-null counts as unequal.
        if (applicationActions != null ? !applicationActions.equals(payload.applicationActions) : payload.applicationActions != null)
            return false;
        if (clientSha != null ? !clientSha.equals(payload.clientSha) : payload.clientSha != null) return false;
        if (deviceInfo != null ? !deviceInfo.equals(payload.deviceInfo) : payload.deviceInfo != null) return false;
        if (integrationInfo != null ? !integrationInfo.equals(payload.integrationInfo) : payload.integrationInfo != null)
            return false;
        if (localeInfo != null ? !localeInfo.equals(payload.localeInfo) : payload.localeInfo != null) return false;
        if (locationInfo != null ? !locationInfo.equals(payload.locationInfo) : payload.locationInfo != null)
            return false;
        if (runningApplications != null ? !runningApplications.equals(payload.runningApplications) : payload.runningApplications != null)
            return false;
        if (scraperErrors != null ? !scraperErrors.equals(payload.scraperErrors) : payload.scraperErrors != null)
            return false;
        if (uiLocale != null ? !uiLocale.equals(payload.uiLocale) : payload.uiLocale != null)
            return false;
        if (billingCountryPrice != null ? !billingCountryPrice.equals(payload.billingCountryPrice) : payload.billingCountryPrice != null)
            return false;
        if (billingCountryPriceMicros != null ? !billingCountryPriceMicros.equals(payload.billingCountryPriceMicros) : payload.billingCountryPriceMicros != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same twelve fields that equals compares, with null counted as 0, so equal
        // payloads always hash equally. For example, if only newUser is true, the result stays 0
        // through the error list, becomes 1, and then grows to 31, 961 and 29791 over the last
        // three fields.
        int result = applicationActions != null ? applicationActions.hashCode() : 0;
        result = 31 * result + (runningApplications != null ? runningApplications.hashCode() : 0);
        result = 31 * result + (deviceInfo != null ? deviceInfo.hashCode() : 0);
        result = 31 * result + (localeInfo != null ? localeInfo.hashCode() : 0);
        result = 31 * result + (locationInfo != null ? locationInfo.hashCode() : 0);
        result = 31 * result + (integrationInfo != null ? integrationInfo.hashCode() : 0);
        result = 31 * result + (clientSha != null ? clientSha.hashCode() : 0);
        result = 31 * result + (scraperErrors != null ? scraperErrors.hashCode() : 0);
        // The boolean contributes 1 for true and 0 for false.
        result = 31 * result + (newUser ? 1 : 0);
        result = 31 * result + (uiLocale != null ? uiLocale.hashCode() : 0);
        result = 31 * result + (billingCountryPrice != null ? billingCountryPrice.hashCode() : 0);
        result = 31 * result + (billingCountryPriceMicros != null ? billingCountryPriceMicros.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and only clientSha is wrapped in quotes.
        return "BatchScraperPayload{" +
                "applicationActions=" + applicationActions +
                ", runningApplications=" + runningApplications +
                ", deviceInfo=" + deviceInfo +
                ", localeInfo=" + localeInfo +
                ", locationInfo=" + locationInfo +
                ", integrationInfo=" + integrationInfo +
                ", clientSha='" + clientSha + '\'' +
                ", scraperErrors=" + scraperErrors +
                ", newUser=" + newUser +
                ", uiLocale=" + uiLocale +
                ", billingCountryPrice=" + billingCountryPrice +
                ", billingCountryPriceMicros=" + billingCountryPriceMicros +
                '}';
    }
}
