/*
 * Wraps the possibly null company response that CompanyLoadTask posts.
 */
package photographers.api

class CompanyResult(val company: ModelClientServerDataPhotographersMeta?)
