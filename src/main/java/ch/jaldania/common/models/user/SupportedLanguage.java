package ch.jaldania.common.models.user;

/**
 * The languages the translations ship, named by their ISO 639-1 codes.
 */
public enum SupportedLanguage {
    en,
    de
}
