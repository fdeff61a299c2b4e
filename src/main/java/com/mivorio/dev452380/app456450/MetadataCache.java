package com.mivorio.dev452380.app456450;

/**
 * The metadata cache that Audio59714 holds beside its cache-service binding and drops with it.
 * Nothing in the app stores metadata in it yet, so it has no members.
 */
final class MetadataCache {
}
