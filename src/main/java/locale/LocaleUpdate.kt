package locale

/**
 * Posted once a locale load has finished (whether or not strings were found); it carries no data,
 * LocaleApi.current holds the result.
 */
class LocaleUpdate
