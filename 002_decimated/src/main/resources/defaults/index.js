// Decimated server scripts. This file reloads when it changes on disk.
decimated.on("load", () => decimated.log("Scripts loaded"));
