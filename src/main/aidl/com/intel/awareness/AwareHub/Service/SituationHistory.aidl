package com.intel.awareness.AwareHub.Service;

parcelable SituationHistory;
