/*
 * Request body carrying a new list of exclude patterns.
 */
package ch.jaldania.client.viewmodels;

import ch.jaldania.architecture.ActualValueIsImmutable;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record UpdateExcludePatternsRequest(@ActualValueIsImmutable @JsonProperty("excludePatterns") @NotNull List<String> excludePatterns) {

    /**
     * Leaves excludePatterns null, even though it is marked NotNull.
     */
    @Deprecated
    public UpdateExcludePatternsRequest() {
        this(null);
    }
}
