package com.facebook;

/** STAND-IN for the Facebook SDK's HTTP methods of a Graph request. */
public enum HttpMethod {
    GET, POST, DELETE
}
