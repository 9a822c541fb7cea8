/*
 * Defines four constants, IDLE, RECORDING, TRANSCRIBING and ERROR, carrying no data.
 */
package com.dorvolin.viewmodel

enum class RecState { IDLE, RECORDING, TRANSCRIBING, ERROR }
