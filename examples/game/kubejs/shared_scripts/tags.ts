export const tag: string = "(shared)";
