import { tag } from "shared:tags";
console.info(`client script ${tag}`);
