package com.bellavia.ring.ui.screens
