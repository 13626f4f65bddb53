package model.data.sortedWellData.preSlug;
