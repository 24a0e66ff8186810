/*
 * Collects the parts of a BatchScraperPayload through chained setters and passes them to its
 * constructor in build. Each setter stores its argument as given and returns the builder. Setters
 * can be called in any order and any number of times, and the last value set wins. Fields that are
 * never set reach the payload as null, or as false for newUser.
 */
package com.dormevo.messages.payload.builder;

import com.dormevo.messages.payload.AppId;
import com.dormevo.messages.payload.ApplicationAction;
import com.dormevo.messages.payload.BatchScraperPayload;
import com.dormevo.messages.payload.DeviceInfo;
import com.dormevo.messages.payload.IntegrationInfo;
import com.dormevo.messages.payload.LocaleInfo;
import com.dormevo.messages.payload.LocationInfo;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BatchScraperPayloadBuilder {

    /**
     * The builder keeps the caller's set and list instances by reference, so changes the caller
     * makes to them before build show up in what build passes on.
     */
    private Set<ApplicationAction> applicationActions;
    private Set<AppId> runningApplications;
    private DeviceInfo deviceInfo;
    private LocaleInfo localeInfo;
    private LocationInfo locationInfo;
    private IntegrationInfo integrationInfo;
    private String clientSha;
    private List<String> scraperErrors;
    private boolean newUser;
    private Locale uiLocale;
    /**
     * Both price fields stay plain Strings; this builder does no parsing and does not check that
     * the micros value is numeric.
     */
    private String billingCountryPrice;
    private String billingCountryPriceMicros;

    public BatchScraperPayloadBuilder setApplicationActions(Set<ApplicationAction> applicationActions) {
        this.applicationActions = applicationActions;
        return this;
    }

    public BatchScraperPayloadBuilder setRunningApplications(Set<AppId> runningApplications) {
        this.runningApplications = runningApplications;
        return this;
    }

    public BatchScraperPayloadBuilder setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    public BatchScraperPayloadBuilder setLocaleInfo(LocaleInfo localeInfo) {
        this.localeInfo = localeInfo;
        return this;
    }

    public BatchScraperPayloadBuilder setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
        return this;
    }

    public BatchScraperPayloadBuilder setIntegrationInfo(IntegrationInfo integrationInfo) {
        this.integrationInfo = integrationInfo;
        return this;
    }

    public BatchScraperPayloadBuilder setClientSha(String clientSha) {
        this.clientSha = clientSha;
        return this;
    }

    public BatchScraperPayloadBuilder setScraperErrors(List<String> scraperErrors) {
        this.scraperErrors = scraperErrors;
        return this;
    }

    public BatchScraperPayloadBuilder setNewUser(boolean newUser) {
        this.newUser = newUser;
        return this;
    }

    public BatchScraperPayloadBuilder setUiLocale(Locale uiLocale) {
        this.uiLocale = uiLocale;
        return this;
    }

    public BatchScraperPayloadBuilder setBillingCountryPrice(String billingCountryPrice) {
        this.billingCountryPrice = billingCountryPrice;
        return this;
    }

    public BatchScraperPayloadBuilder setBillingCountryPriceMicros(String billingCountryPriceMicros) {
        this.billingCountryPriceMicros = billingCountryPriceMicros;
        return this;
    }

    /**
     * Can be called more than once: each call creates a new payload from the current fields and
     * does not reset the builder, so the same collection instances go to every payload built.
     * Arguments are positional and several share a type (clientSha and the two price Strings), so
     * the compiler would not catch a swap that leaves them out of step with BatchScraperPayload's
     * constructor.
     */
    public BatchScraperPayload build() {
        return new BatchScraperPayload(applicationActions,
                runningApplications,
                deviceInfo,
                localeInfo,
                locationInfo,
                integrationInfo,
                clientSha,
                scraperErrors,
                newUser,
                uiLocale,
                billingCountryPrice,
                billingCountryPriceMicros);
    }

}
