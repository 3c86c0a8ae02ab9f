package com.intel.awareness.AwareHub.Service;

parcelable SituationCategory;
